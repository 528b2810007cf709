/*
 * Stores and reads the app's web-service model objects in a local SQLite database through the DAOs
 * of one ORMLite helper, which the constructor obtains and every method then uses. Many entities
 * get a matching create-or-update, delete and collection variant that logs failures and returns
 * the input, a boolean or null instead of throwing. Composite objects are written parent before
 * child: updateCompanyDetails writes one-to-one objects first, then the company, then points each
 * child collection at it and writes those, then rebuilds category links and writes the company
 * again. updateBranch, updateContactDetails, updateForm, updateMembershipCardDetails and
 * updateEndUserDetails repeat that pattern on a smaller scale. Several batch writes and reads run
 * on a thread-bound connection between a savepoint and its commit.
 */
package com.daldeza.samy.util;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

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

public class DatabaseManager {
    /**
     * Log tag built from the class's simple name, so the messages this class writes through Log
     * share one tag.
     */
    private static final String TAG = DatabaseManager.class.getSimpleName();
    /**
     * ORMLite helper whose per-entity DAO getters back the methods below; it is assigned only in
     * the constructor, so each call goes through the helper found when this manager was built.
     */
    private DatabaseHelper helper;

    /**
     * Looks the helper up through OpenHelperManager with the application context rather than ctx
     * itself, so the shared helper is not tied to the lifetime of one activity. Because a new
     * instance starts with a null helper field, both the recreate branch and the null check lead
     * to the same lookup.
     */
    public DatabaseManager(Context ctx, boolean recreate){
        if (recreate) {
            helper = OpenHelperManager.getHelper(ctx.getApplicationContext(), DatabaseHelper.class);
        } else if (helper == null) {
            helper = OpenHelperManager.getHelper(ctx.getApplicationContext(), DatabaseHelper.class);
        } else {
            Log.e(TAG, "No HELPER");
        }
    }

    /**
     * createOrUpdate creates the row when the summary's id has none and updates it otherwise. A
     * failure is only logged and the same object is returned either way, so the result does not
     * show whether the write succeeded; many update methods below share this pattern.
     */
    public AlertSummary updateAlertSummary(AlertSummary a){
        try{
            helper.getAlertSummaryManager().createOrUpdate(a);
        }
        catch(Exception ex){
            Log.e(TAG,"updateAlertSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return a;
    }
    /**
     * Returns true when the DAO delete did not throw, including a delete that matched no row; any
     * exception gives false.
     */
    public boolean deleteAlertSummary(AlertSummary a){
        boolean result = false;
        try{
            helper.getAlertSummaryManager().delete(a);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteAlertSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Each summary is written on its own, so one that throws is logged and left out of the
     * returned list while the rest are still stored. Example: three summaries where the second
     * throws give a list holding the first and third.
     */
    public List<AlertSummary> updateAlertSummaryCollection(Collection<AlertSummary> collection){
        List<AlertSummary> newCollection = new ArrayList<AlertSummary>();
        for(AlertSummary a : collection){
            try{
                helper.getAlertSummaryManager().createOrUpdate(a);
                newCollection.add(a);
            }
            catch(Exception ex){
                Log.e(TAG,"updateAlertSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    /**
     * Deletes through a single DAO call on the whole collection; any exception from that call
     * gives false for the batch.
     */
    public boolean deleteAlertSummaryCollection(Collection<AlertSummary> collection){
        boolean result = false;
        try{
            helper.getAlertSummaryManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteAlertSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public boolean deleteAlertDetails(AlertDetails a){
        boolean result = false;
        try{
            helper.getAlertDetailsManager().delete(a);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteAlertDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * An alert that arrives with only a company id gets its company object loaded by that id
     * before the write, so the stored foreign reference is filled. When no company with that id is
     * stored, getCompanyDetailsById returns null and the alert is written without one.
     */
    public AlertDetails updateAlertDetails(AlertDetails a){
        try{
            if(a.getCompanyDetails() == null){
                a.setCompanyDetails(getCompanyDetailsById(a.getCompanyId()));
            }
            helper.getAlertDetailsManager().createOrUpdate(a);
        }
        catch(Exception ex){
            Log.e(TAG,"updateAlertDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return a;
    }
    /**
     * Writes all alerts on one thread-bound connection between a savepoint and its commit. Each
     * alert is filled with its company as in updateAlertDetails; one that throws is logged and
     * left out of the returned list, and the loop goes on with the next.
     */
    public List<AlertDetails> updateAlertDetailsCollection(Collection<AlertDetails> collection){

        List<AlertDetails> newCollection = new ArrayList<AlertDetails>();
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        DatabaseConnection conn = null;
        Savepoint savePoint = null;
        try {
            // startThreadConnection keeps this connection for the current thread, so DAO calls
            // made on this thread until endThreadConnection use it and share the savepoint opened
            // next.
            conn = manager.startThreadConnection();
            savePoint = conn.setSavePoint(null);

            for (AlertDetails a : collection) {
                try {
                    if(a.getCompanyDetails() == null){
                        a.setCompanyDetails(getCompanyDetailsById(a.getCompanyId()));
                    }
                    manager.createOrUpdate(a);
                    newCollection.add(a);
                }catch (Exception e){
                    Log.e(TAG, "updateAlertDetailsCollection SQL error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateAlertDetailsCollection savepoint error: " + e.getMessage(), e);
        }
        finally {
            try {
                // The commit and endThreadConnection sit in finally so the savepoint is committed
                // and the connection handed back even after an error in the loop.
                conn.commit(savePoint);
                manager.endThreadConnection(conn);
            } catch (SQLException e) {
                Log.e(TAG, "updateAlertDetailsCollection transaction error: " + e.getMessage(), e);
            }
        }
        return newCollection;
    }
    /**
     * Deletes the alerts one at a time on a thread-bound connection inside a savepoint; an alert
     * whose delete throws is logged and the loop continues with the next one.
     */
    public boolean deleteAlertDetailsCollection(Collection<AlertDetails> collection){
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        DatabaseConnection conn = null;
        Savepoint savePoint = null;
        try {
            conn = manager.startThreadConnection();
            savePoint = conn.setSavePoint(null);

            for (AlertDetails a : collection) {
                try {

                    manager.delete(a);
                }catch (Exception e){
                    Log.e(TAG, "deleteAlertDetailsCollection SQL error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteAlertDetailsCollection savepoint error: " + e.getMessage(), e);
        }
        finally {
            try {
                conn.commit(savePoint);
                manager.endThreadConnection(conn);
            } catch (SQLException e) {
                Log.e(TAG, "deleteAlertDetailsCollection transaction error: " + e.getMessage(), e);
            }
        }
        return true;
    }

    /**
     * Returns every stored alert in no set order, or null when the query fails.
     */
    public List<AlertDetails> getAllAlertDetails(){
        List<AlertDetails> detailsList = null;
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        try {
            detailsList = manager.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "getAllAlertDetails error preparing query", e);
        }
        return detailsList;
    }
    /**
     * Sets the read flag on the object and saves it through updateAlertDetails, so an alert
     * without a company object also gets it loaded and stored.
     */
    public void markAlertDetailRead(AlertDetails a){
        a.setRead(true);
        updateAlertDetails(a);
    }
    /**
     * Returns null both when no alert has this id and when the query fails.
     */
    public AlertDetails getAlertDetailsById(int id){
        AlertDetails d = null;
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        try {
            d = manager.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "getAlertDetailsById error preparing query", e);
        }
        return d;
    }
    /**
     * Alerts of one type, ascending on the boolean read column and then on title, so false, the
     * unread ones, come before true. Example: an unread B, a read A and an unread C come back as
     * B, C, A.
     */
    public List<AlertDetails> getAllAlertDetailsByType(String type){
        List<AlertDetails> detailsList = null;
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        try {
            QueryBuilder<AlertDetails,Integer> qb = manager.queryBuilder();
            qb.where().eq("type", type);

            qb.orderBy("read", true);
            qb.orderBy("title", true);
            detailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllAlertDetailsByType error preparing query", e);
        }
        return detailsList;
    }
    /**
     * Same ordering as getAllAlertDetailsByType, but an IN clause matches any of the listed types.
     */
    public List<AlertDetails> getAllAlertDetailsByTypes(List<String> types){
        List<AlertDetails> detailsList = null;
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        try {
            QueryBuilder<AlertDetails,Integer> qb = manager.queryBuilder();
            qb.where().in("type", types);

            qb.orderBy("read", true);
            qb.orderBy("title", true);
            detailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllAlertDetailsByTypes error preparing query", e);
        }
        return detailsList;
    }

    /**
     * Matches type and company id together and sets no order, unlike the other alert lists, so
     * rows come in whatever order the database returns them. Null on failure.
     */
    public List<AlertDetails> getAlertDetailsByTypeAndCompanyId(String type, int companyId){
        List<AlertDetails> detailsList = null;
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        QueryBuilder<AlertDetails,Integer> qb = manager.queryBuilder();
        try {
            qb.where().eq("type", type).and().eq("company_id",companyId);
            detailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getAlertDetailsByTypeAndCompanyId error preparing query", e);
        }
        return detailsList;
    }

    /**
     * Combines the company id with an IN over the types, ordered like the other alert lists with
     * unread alerts before read ones and then by title.
     */
    public List<AlertDetails> getAllAlertDetailsByTypesAndCompany(List<String> types, Integer companyId){
        List<AlertDetails> detailsList = null;
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        try {
            QueryBuilder<AlertDetails,Integer> qb = manager.queryBuilder();
            qb.where().eq("company_id",companyId).and().in("type", types);

            qb.orderBy("read", true);
            qb.orderBy("title", true);

            detailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllAlertDetailsByTypes error preparing query", e);
        }
        return detailsList;
    }
    /**
     * The filter fixes read to one value, so the read ordering has no effect here and the result
     * is in effect sorted by title alone.
     */
    public List<AlertDetails> getAllAlertDetailsByTypeAndReadStatus(String type, Boolean read){
        List<AlertDetails> detailsList = null;
        Dao<AlertDetails, Integer> manager = helper.getAlertDetailsManager();
        try {
            QueryBuilder<AlertDetails,Integer> qb = manager.queryBuilder();
            qb.where().eq("type", type).and().eq("read",read);
            qb.orderBy("read", true);
            qb.orderBy("title", true);
            detailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllAlertDetailsByType error preparing query", e);
        }
        return detailsList;
    }

    /**
     * Writes a branch together with its phone numbers, email addresses and websites. Any exception
     * stops the remaining steps and is logged, and b is returned in whatever state it reached at
     * that point.
     */
    public Branch updateBranch(Branch b){
        try{
            // If the branch is already stored, its old phone numbers, emails and websites are
            // deleted once the incoming lists are copied. The incoming lists then replace them
            // instead of being added alongside. A new branch is created first so the children
            // below can reference it.
            Branch existingBranch = helper.getBranchManager().queryForId(b.getId());
            if(existingBranch == null){
                helper.getBranchManager().create(b);
            }
            Log.e(TAG, "Updating Branch" + b.toString());
            // A null list on the branch becomes an empty copy, so the linking loops and collection
            // writes below do nothing for that kind of child.
            List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
            if (b.getPhoneNumbers() != null)
                phoneNumbers.addAll(b.getPhoneNumbers());
            List<EmailAddress> emailAdresses = new ArrayList<EmailAddress>();
            if (b.getEmailAddresses() != null)
                emailAdresses.addAll(b.getEmailAddresses());
            List<Website> websites = new ArrayList<Website>();
            if (b.getWebsites() != null)
                websites.addAll(b.getWebsites());
            if(existingBranch != null){
                // The deletes use the lists of the branch loaded from the database before any
                // change, so they remove what was stored for this branch, whatever the incoming
                // lists hold.
                deletePhoneNumberCollection(existingBranch.getPhoneNumbers());
                deleteEmailAddressCollection(existingBranch.getEmailAddresses());
                deleteWebsiteCollection(existingBranch.getWebsites());
            }

            // Each child is pointed at b so its stored foreign key names this branch when the
            // collection write below saves it.
            for (int i = 0; i < phoneNumbers.size(); i++) {
                Log.e(TAG, "\t Adding phone number to branch: " + phoneNumbers.get(i).toString());
                phoneNumbers.get(i).setBranch(b);
            }
            for (int i = 0; i < emailAdresses.size(); i++) {
                Log.e(TAG, "\t Adding email adress to branch: " + emailAdresses.get(i).toString());
                emailAdresses.get(i).setBranch(b);
            }
            for (int i = 0; i < websites.size(); i++) {
                Log.e(TAG, "\t Adding website to branch: " + websites.get(i).toString());
                websites.get(i).setBranch(b);
            }

            // The update*Collection calls create children whose id is null or 0 and update the
            // rest, creating again those whose row was deleted above. Their results replace the
            // branch's lists.
            phoneNumbers = updatePhoneNumberCollection(phoneNumbers);
            emailAdresses = updateEmailAddressCollection(emailAdresses);
            websites = updateWebsiteCollection(websites);

            b.setPhoneNumbers(phoneNumbers);
            b.setEmailAddresses(emailAdresses);
            b.setWebsites(websites);

            for (int i = 0; i < phoneNumbers.size(); i++) {
                Log.e(TAG, "\t DEBUG: phone number to branch: " + phoneNumbers.get(i).toString());
            }
            for (int i = 0; i < emailAdresses.size(); i++) {
                Log.e(TAG, "\t DEBUG: email adress to branch: " + emailAdresses.get(i).toString());
            }

            // The final update writes b's own columns after its children; for a branch created
            // above it stores the complete branch over that first row.
            helper.getBranchManager().update(b);
        }
        catch(Exception ex){
            Log.e(TAG,"updateBranch() SQL ERROR: "+ex.getMessage(),ex);
        }
        return b;
    }
    public boolean deleteBranch(Branch b){
        boolean result = false;
        try{
            helper.getBranchManager().delete(b);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteBranch() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Writes each branch through updateBranch inside the DAO's callBatchTasks, on a thread-bound
     * connection between a savepoint and its commit. updateBranch catches its own errors, so the
     * inner catch mainly sees failures of the savepoint itself. The returned list is a copy of the
     * input rather than of updateBranch's results, and a null or empty collection gives an empty
     * list without touching the database.
     */
    public List<Branch> updateBranchCollection(final Collection<Branch> collection){
        List<Branch> newCollection;
        if (collection != null && !collection.isEmpty()) {
            final Dao<Branch, Integer> manager = helper.getBranchManager();

            try {
                manager.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        DatabaseConnection conn = manager.startThreadConnection();
                        Savepoint savePoint = null;
                        try {
                            savePoint = conn.setSavePoint(null);

                            for (Branch b : collection) {
                                updateBranch(b);
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, "updateBranchCollection() SQL ERROR: " + ex.getMessage(), ex);

                        } finally {
                            conn.commit(savePoint);
                            manager.endThreadConnection(conn);
                        }

                        return null;
                    }
                });
            } catch (Exception e) {
                // A failure of the batch call is printed as a stack trace rather than logged under
                // TAG, and the method still returns the copy of the input.
                e.printStackTrace();
            }

            newCollection = new ArrayList<Branch>(collection);
        } else {
            newCollection = new ArrayList<Branch>();
        }
        return newCollection;
    }

    /**
     * Raw version of updateBranchCollection, without a transaction.
     */
    @Deprecated
    public List<Branch> updateBranchCollectionOLD(Collection<Branch> collection){

        // Unlike updateBranchCollection, each branch is written with a plain createOrUpdate, so
        // its phone numbers, email addresses and websites are not rewritten, and a branch that
        // throws is only left out of the result.
        List<Branch> newCollection = new ArrayList<Branch>();
        for(Branch b : collection){
            try{
                helper.getBranchManager().createOrUpdate(b);
                newCollection.add(b);
            }
            catch(Exception ex){
                Log.e(TAG,"updateBranchCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }

    public boolean deleteBranchCollection(Collection<Branch> collection){

        boolean result = false;
        try{
            helper.getBranchManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteBranchCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public Category updateCategory(Category c){
        try{
            helper.getCategoryManager().createOrUpdate(c);
        }
        catch(Exception ex){
            Log.e(TAG,"updateCategory() SQL ERROR: "+ex.getMessage(),ex);
        }
        return c;
    }
    public boolean deleteCategory(Category c){
        boolean result = false;
        try{
            helper.getCategoryManager().delete(c);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCategory() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Writes the categories through updateCategory inside callBatchTasks on a thread-bound
     * connection. The result is not built from the input: it is every stored category sorted by
     * title, read back after the writes, and null when that read fails.
     */
    public List<Category> updateCategoryCollection(final Collection<Category> collection){
        final Dao<Category, Integer> manager = helper.getCategoryManager();
        try {
            manager.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DatabaseConnection conn = manager.startThreadConnection();
                    Savepoint savePoint = null;
                    try {
                        savePoint = conn.setSavePoint(null);

                        for (Category c : collection) {
                            updateCategory(c);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "updateCompanyDetailsCollection() SQL ERROR: " + ex.getMessage(), ex);
                    } finally {
                        conn.commit(savePoint);
                        manager.endThreadConnection(conn);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getAllCategories();
    }

    public boolean deleteCategoryCollection(Collection<Category> collection){

        boolean result = false;
        try{
            helper.getCategoryManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCategoryCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public CompanyCard updateCompanyCard(CompanyCard c){
        try{
            helper.getCompanyCardManager().createOrUpdate(c);
        }
        catch(Exception ex){
            Log.e(TAG,"updateCompanyCard() SQL ERROR: "+ex.getMessage(),ex);
        }
        return c;
    }
    public boolean deleteCompanyCard(CompanyCard c){
        boolean result = false;
        try{
            helper.getCompanyCardManager().delete(c);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCompanyCard() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Cards are written one by one; a card that throws is logged and only that card is missing
     * from the returned list.
     */
    public List<CompanyCard> updateCompanyCardCollection(Collection<CompanyCard> collection){

        List<CompanyCard> newCollection = new ArrayList<CompanyCard>();
        for(CompanyCard c : collection){
            try{
                helper.getCompanyCardManager().createOrUpdate(c);
                newCollection.add(c);
            }
            catch(Exception ex){
                Log.e(TAG,"updateCompanyCardCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteCompanyCardCollection(Collection<CompanyCard> collection){

        boolean result = false;
        try{
            helper.getCompanyCardManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCompanyCardCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Writes only the company's own row with update, leaving children and category links
     * untouched; update does not insert, so the company must already be stored. Unlike the plain
     * create-or-update methods here, a failure returns null.
     */
    public CompanyDetails updateCompanyDetailsNotChildren(CompanyDetails c) {
        try {
            helper.getCompanyDetailsManager().update(c);
        } catch (Exception ex) {
            Log.e(TAG, "updateCompanyDetailsVoucherCount() SQL ERROR: " + ex.getMessage(), ex);
            c = null;
        }
        return c;
    }

    /**
     * Persists a company with everything hanging off it in an order that lets each foreign
     * reference point at a stored row: one-to-one objects the company refers to, then the company
     * so its id exists, then each child collection after pointing it at the company, then category
     * links, and the company once more. Only SQLException is caught, giving null; other exceptions
     * reach the caller.
     */
    public CompanyDetails updateCompanyDetails(CompanyDetails c) {
        try {
            Log.d(TAG, "updateCompanyDetails isMySamy: " + c.getTitle() + " - samy="+c.isMySamy());
            // prepare entities to persist
            HeaderBarLogo headerBarLogo = c.getHeaderBarLogo();
            CompanyCard companyCard = c.getCompanyCard();
            ContactDetails contactDetails = c.getContactDetails();
            Registration registration = c.getRegistration();
            RatingService ratingService = c.getRatingService();

            // persist
            if (headerBarLogo != null)
                headerBarLogo = updateHeaderBarLogo(headerBarLogo);
            if (companyCard != null)
                companyCard = updateCompanyCard(companyCard);
            // updateContactDetails returns null after an SQL error, and that null is set on c
            // below, so the company is then stored without contact details.
            if (contactDetails != null)
                contactDetails = updateContactDetails(contactDetails);
            // updateRegistration turns a registration with id 0 and no text into null, so such a
            // registration is dropped from c rather than stored empty.
            if (registration != null)
                registration = updateRegistration(registration);
            if(ratingService != null){
                ratingService = updateRatingService(ratingService);
            }

            // update references for this model
            c.setHeaderBarLogo(headerBarLogo);
            c.setCompanyCard(companyCard);
            c.setRegistration(registration);
            c.setRatingService(ratingService);
            c.setContactDetails(contactDetails);

            // persist this model
            helper.getCompanyDetailsManager().createOrUpdate(c);

            // prepare collections to persist
            List<PaymentProvider> paymentProviders = new ArrayList<PaymentProvider>();
            // Children are copied into fresh lists, a null source giving an empty one, so the
            // collection writes below never receive null.
            if (c.getPaymentProviders() != null)
                paymentProviders.addAll(c.getPaymentProviders());

            List<Setting> settings = new ArrayList<Setting>();
            if (c.getSettings() != null)
                settings.addAll(c.getSettings());

            List<MenuServiceItem> menuServiceItems = new ArrayList<MenuServiceItem>();
            if (c.getMenuServiceItems() != null)
                menuServiceItems.addAll(c.getMenuServiceItems());

            List<Branch> branches = new ArrayList<Branch>();
            if (c.getBranches() != null)
                branches.addAll(c.getBranches());

            List<VoucherDetails> vouchers = new ArrayList<VoucherDetails>();
            // Vouchers are read through getActiveVouchers but stored back below through
            // setVouchers.
            if (c.getActiveVouchers() != null)
                vouchers.addAll(c.getActiveVouchers());

            List<MembershipCardDetails> membershipCards = new ArrayList<MembershipCardDetails>();
            if (c.getMembershipCards() != null) {
                membershipCards.addAll(c.getMembershipCards());
            }

            List<SimpleBranch> simpleBranches = new ArrayList<SimpleBranch>();
            if (c.getSimpleBranches() != null)
                simpleBranches.addAll(c.getSimpleBranches());

            List<AlertDetails> alertDetails = new ArrayList<AlertDetails>();
            if (c.getAlertDetails() != null) {
                alertDetails.addAll(c.getAlertDetails());
            }

            // manually transfer communication model hierarchy to database model
            for (int i = 0; i < paymentProviders.size(); i++) {
                paymentProviders.get(i).setCompanyDetails(c);
            }
            for (int i = 0; i < settings.size(); i++) {
                settings.get(i).setCompanyDetails(c);
            }
            for (int i = 0; i < menuServiceItems.size(); i++) {
                menuServiceItems.get(i).setCompanyDetails(c);
            }
            for (int i = 0; i < branches.size(); i++) {
                branches.get(i).setCompanyDetails(c);
            }
            for (int i = 0; i < alertDetails.size(); i++) {
                alertDetails.get(i).setCompanyDetails(c);
            }

            // The current time is taken once, so every voucher in this call is judged against the
            // same moment.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            if (vouchers != null && !vouchers.isEmpty()) {
                for (int i = 0; i < vouchers.size(); i++) {
                    try {
                        // only insert if vouchers End is future date
                        // Date.before returns true if time stamp is earlier than timestamped parameter
                        if (cal.getTime().before(vouchers.get(i).getEnd())) {
                            // Only a voucher ending after now is pointed at c; others keep
                            // whatever company they had and are still passed to the voucher
                            // collection write below. Example: with now at noon, a voucher ending
                            // at 11:00 is not linked here and one ending at 13:00 is.
                            vouchers.get(i).setCompanyDetails(c);
                        }
                    } catch (Exception ex) {
                        // A null end makes Date.before throw a NullPointerException; catching it
                        // per voucher keeps one bad voucher from stopping the loop.
                        Log.e(TAG, "Date exception probably null", ex);
                    }
                }
            }

            if (membershipCards != null && !membershipCards.isEmpty()) {
                for (int i = 0; i < membershipCards.size(); i++) {
                    membershipCards.get(i).setCompanyDetails(c);
                }
            }

            for (int i = 0; i < simpleBranches.size(); i++) {
                simpleBranches.get(i).setCompanyDetails(c);
            }

            // persist collections
            paymentProviders = updatePaymentProviderCollection(paymentProviders);
            settings = updateSettingCollection(settings);
            menuServiceItems = updateMenuServiceItemCollection(menuServiceItems);
            // updateBranchCollection returns a copy of its input, whereas the other collection
            // writes return the objects they stored or, for simple branches, the stored instances
            // found by coordinates.
            branches = updateBranchCollection(branches);
            // This write clears the mySamy flag on a voucher whose company is not in mySamy before
            // storing it.
            vouchers = updateVoucherDetailsCollection(vouchers);
            membershipCards = updateMembershipCardDetailsCollection(membershipCards);
            // Simple branches are matched on exact latitude and longitude, so this list can hold
            // rows first stored for another company, and null where a write failed.
            simpleBranches = updateSimpleBranchCollection(simpleBranches);
            // Alerts are written on their own thread-bound connection inside a savepoint, each
            // with c as its company because of the loop above.
            alertDetails = updateAlertDetailsCollection(alertDetails);

            // update references to collections for this model
            c.setPaymentProviders(paymentProviders);
            c.setSettings(settings);
            c.setMenuServiceItems(menuServiceItems);
            c.setBranches(branches);
            c.setVouchers(vouchers);
            c.setMembershipCards(membershipCards);
            c.setSimpleBranches(simpleBranches);
            c.setAlertDetails(alertDetails);

            //build relationships to Categories. At this point we already have catIds in entity c
            if (c.getCategoryIds() != null && !c.getCategoryIds().isEmpty()) {
                // Category ids already on c are resolved to stored categories in title order; an
                // id with no stored category is not returned and so gets no link. A link row is
                // then written for each category found.
                List<Category> categories = getCategories(c.getCategoryIds());
                for (Category cat : categories) {
                    // Each link row pairs c with one category; these rows are what the
                    // chosen-category join and the category lookups below query.
                    CompanyDetailsCategories compToCat = new CompanyDetailsCategories(c, cat);
                    updateCompanyDetailsCategories(compToCat);
                }
            }

            // persist this model
            helper.getCompanyDetailsManager().createOrUpdate(c);

            return c;
        } catch (SQLException ex) {
            Log.e(TAG, "updateCompanyDetails() SQL ERROR: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * All companies sorted ascending by title; null on query failure.
     */
    public List<CompanyDetails> getCompanyDetailsAll() {
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        try {
            QueryBuilder<CompanyDetails, Integer> qb = manager.queryBuilder();
            qb.orderBy("title", true);
            companyDetailsList = qb.query();
        }
        catch (SQLException e) {
            Log.e(TAG, "SQL Error: ", e);
        }
        return companyDetailsList;
    }

    /**
     * Companies whose id is in companyIds, sorted by title and capped at firstNCompanies rows by
     * the LIMIT. Example: ten matching ids with firstNCompanies 3 give the first three titles
     * alphabetically.
     */
    public List<CompanyDetails> getCompanyDetails(Collection<Integer> companyIds, long firstNCompanies) {
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        QueryBuilder<CompanyDetails, Integer> qb = manager.queryBuilder();
        try {
            qb.where().in("id", companyIds);
            qb.orderBy("title", true);
            qb.limit(firstNCompanies);
            companyDetailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query", e);
        }
        return companyDetailsList;
    }

    /**
     * Same as the limited overload above, without the LIMIT.
     */
    public List<CompanyDetails> getCompanyDetails(Collection<Integer> companyIds) {
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        QueryBuilder<CompanyDetails, Integer> qb = manager.queryBuilder();
        try {
            qb.where().in("id", companyIds);
            qb.orderBy("title", true);
            companyDetailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query", e);
        }
        return companyDetailsList;
    }

    /**
     * Clears the new flag and saves through the full updateCompanyDetails, so all children and
     * category links are written again; updateCompanyDetailsNotChildren would write only the
     * company row.
     */
    public void markCompanyDetailRead(CompanyDetails c){
        c.setIsNew(false);
        updateCompanyDetails(c);
    }
    /**
     * Returns null both when no company has this id and when the query fails.
     */
    public CompanyDetails getCompanyDetailsById(int id){
        CompanyDetails companyDetails = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        try {
            companyDetails = manager.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query", e);
        }
        return companyDetails;
    }

    /**
     * First firstNCompanies companies by title, with no id filter.
     */
    public List<CompanyDetails> getCompanyDetails(long firstNCompanies) {
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        QueryBuilder<CompanyDetails, Integer> qb = manager.queryBuilder();
        try {
            qb.orderBy("title", true);
            qb.limit(firstNCompanies);
            companyDetailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query", e);
        }
        return companyDetailsList;
    }

    /**
     * Runs the query on a thread connection inside a savepoint.
     */
    public List<CompanyDetails> getAllCompanyDetails(){
        // Returns all companies sorted by title, or null when the query fails; the commit in
        // finally ends the savepoint whether or not the query succeeded.
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        DatabaseConnection conn = null;
        Savepoint savePoint = null;
        try {
            conn = manager.startThreadConnection();
            savePoint = conn.setSavePoint(null);
            QueryBuilder<CompanyDetails, Integer> qb = manager.queryBuilder();
            qb.orderBy("title", true);
            companyDetailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query", e);
        } finally {
            try {
                conn.commit(savePoint);
                manager.endThreadConnection(conn);
            } catch (SQLException e) {
                Log.e(TAG, "getCompanyDetails closing connection", e);
            }
        }
        return companyDetailsList;
    }

    /**
     * With categories selected, returns the companies linked to any of them through
     * CompanyDetailsCategories, most vouchers first; with none selected, falls back to every
     * company sorted by title. Null when the join query fails.
     */
    public List<CompanyDetails> getAllCompanyDetailsByChosenCategories(){
        List<CompanyDetails> result = null;
        try{
            List<Category> categoriesSelected = getCategoriesSelected();

            if(categoriesSelected != null && !categoriesSelected.isEmpty()){
                Dao<CompanyDetailsCategories, Integer> companyDetailsCategoriesManager =  helper.getCompanyDetailsCategoriesManager();
                Dao<CompanyDetails,Integer> companyDetailsManager = helper.getCompanyDetailsManager();
                try {
                    long start = System.currentTimeMillis();

                    QueryBuilder<CompanyDetails, Integer> qbComp = companyDetailsManager.queryBuilder();
                    QueryBuilder<CompanyDetailsCategories,Integer> qbCat = companyDetailsCategoriesManager.queryBuilder();

                    // Keeps link rows whose category_id is one of the selected categories; joining
                    // on them keeps only companies that have such a row.
                    qbCat.where().in("category_id", categoriesSelected);
                    // distinct removes repeats from the join. Example: a company linked to two
                    // selected categories joins twice and is returned once.
                    qbComp.distinct();
                    // Descending order on voucher_count puts companies with the most vouchers
                    // first.
                    qbComp.orderBy("voucher_count",false);

                    qbComp.join(qbCat);
                    Log.d(TAG,"query: "+ qbComp.prepareStatementString());
                    result = qbComp.query();

                    long time = System.currentTimeMillis() - start;
                    Log.d(TAG,"getAllCompanyDetailsByChosenCategories took: "+time);
                } catch (SQLException e) {
                    Log.e(TAG, "getAllCompanyDetailsByChosenCategories error preparing query", e);
                }
            }
            else{
                // An empty selection, or null from a failed selection query, leads here, returning
                // every company sorted by title.
                result = getAllCompanyDetails();
            }
        }
        catch (Exception e){
            Log.e(TAG, "getAllCompanyDetailsByChosenCategories error ", e);
        }
        return result;
    }

    /**
     * Companies with the my_samy flag set, sorted by title; null on failure.
     */
    public List<CompanyDetails> getAllCompaniesInMySamy(){
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        try {
            QueryBuilder<CompanyDetails, Integer> qb = manager.queryBuilder();
            qb.where().eq("my_samy", true);
            qb.orderBy("title", true);
            companyDetailsList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllCompaniesInMySamy error preparing query", e);
        }
        return companyDetailsList;
    }

    /**
     * Returns the companies named by unread alerts of type company, sorted by title. When no such
     * alert exists at all it returns null rather than an empty list.
     */
    public List<CompanyDetails> getAllNewCompanies(){
        List<AlertDetails> alertDetails = getAllAlertDetailsByType("company");
        List<CompanyDetails> companyDetailsList = null;
        List<Integer> companyIds = new ArrayList<Integer>();
        if(alertDetails != null && alertDetails.size() > 0){
            for(AlertDetails alertDetail : alertDetails){
                // Only unread alerts contribute ids; several unread alerts for one company still
                // yield that company once, since the query selects companies by id.
                if(!alertDetail.getRead()){
                    companyIds.add(alertDetail.getCompanyId());
                }
            }
            Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
            try {
                QueryBuilder<CompanyDetails, Integer> qb = manager.queryBuilder();
                qb.where().in("id", companyIds);
                qb.orderBy("title", true);
                companyDetailsList = qb.query();
            } catch (SQLException e) {
                Log.e(TAG, "getAllNewCompanies error preparing query", e);
            }
        }
        return companyDetailsList;
    }
    /**
     * Maps each company alert, read or unread, to its stored company. Hashtable rejects null
     * values, so an alert whose company is not stored makes put throw; the catch logs it and that
     * alert is left out. Returns null when no company alert exists.
     */
    public Hashtable<AlertDetails, CompanyDetails> getAllNewCompaniesHashtable(){
        List<AlertDetails> alertDetails = getAllAlertDetailsByType("company");
        Hashtable<AlertDetails,CompanyDetails> companyDetailsMap = null;
        CompanyDetails cd = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        if(alertDetails != null && alertDetails.size() > 0){
            companyDetailsMap = new Hashtable<AlertDetails,CompanyDetails>(alertDetails.size());
            for(AlertDetails alertDetail : alertDetails){
                try {
                    cd = manager.queryForId(alertDetail.getCompanyId());
                    companyDetailsMap.put(alertDetail, cd);
                } catch (Exception e) {
                    Log.e(TAG, "getAllNewCompanies error preparing query", e);
                }
            }
        }
        return companyDetailsMap;
    }

    /**
     * Writes a link row built by the caller through createOrUpdate and returns the same object
     * whether or not the write succeeded.
     */
    public CompanyDetailsCategories updateCompanyDetailsCategories(CompanyDetailsCategories companyDetailsCategories){
        try{
            helper.getCompanyDetailsCategoriesManager().createOrUpdate(companyDetailsCategories);
        }
        catch(Exception ex){
            Log.e(TAG,"updateCompanyDetailsCategories() SQL ERROR: "+ex.getMessage(),ex);
        }
        return companyDetailsCategories;
    }

    /**
     * Categories whose _ID is in categoryIds, sorted by title; null on failure.
     */
    public List<Category> getCategories(List<Integer> categoryIds) {
        List<Category> categoryList = null;
        Dao<Category, Integer> manager = helper.getCategoryManager();
        try {
            QueryBuilder<Category, Integer> qb = manager.queryBuilder();
            qb.orderBy("title", true);
            qb.where().in("_ID", categoryIds);
            categoryList = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getCategories error preparing query", e);
        } catch (Exception e) {
            Log.e(TAG, "getCategories error", e);
        }
        return categoryList;
    }

    /**
     * Ids of the selected categories in title order. No selection gives an empty list; only a
     * failed query gives null.
     */
    public List<Integer> getCategoryIdsSelected() {
        List<Integer> result = null;
        Dao<Category, Integer> manager = helper.getCategoryManager();
        try {
            QueryBuilder<Category, Integer> qb = manager.queryBuilder();
            qb.orderBy("title", true);
            qb.where().eq("selected", true);
            List<Category> categoryList = qb.query();
            if (categoryList != null) {
                result = new ArrayList<Integer>();
                for (Category c : categoryList) {
                    result.add(c.getId());
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "getCategories error preparing query", e);
        }

        return result;
    }

    /*
    Find all Categories for one CompanyDetails
     */
    public List<Category> getCategoriesForCompanyDetails(CompanyDetails company){
        List<Category> list = null;
        try {
            // need to build query in two sections:
            //   1. get foreign keys to company from small table
            //   2. get categories by the above foreign keys
            Dao<CompanyDetailsCategories,Integer> companyCategoryDao = helper.getCompanyDetailsCategoriesManager();
            QueryBuilder<CompanyDetailsCategories,Integer> companyCategoryQb = companyCategoryDao.queryBuilder();
            // just select the category-id so it is fast(er) and return an array of that type of object
            companyCategoryQb.selectColumns("category_id");
            // build our inner query
            SelectArg companySelectArg = new SelectArg();
            // the arg that matches the inner query above uses
            companyCategoryQb.where().eq("company_id", companySelectArg);
            // now build-up the outer query
            QueryBuilder<Category,Integer> categoryQb = helper.getCategoryManager().queryBuilder();
            // the in operation should turn into the match-category-ids query
            PreparedQuery<Category> preparedQuery = categoryQb.where().in("_ID",companyCategoryQb).prepare();

            // now we'll set the company-details argument to the above query
            preparedQuery.setArgumentHolderValue(0,company);
            // The SelectArg is the prepared query's only argument holder, so it is set through
            // index 0 after prepare, with the company as its value. Null on failure; a company
            // with no link rows gives an empty list.
            list = helper.getCategoryManager().query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "getCategoriesForCompanyDetilas error preparing query",e);
        }
        return list;
    }

    /**
     *  get unique categories by passing all adjoining lists
     */
    public List<Category> getCategoriesForListOfCompanyDetails(List<CompanyDetails> companies) {
        // Duplicates are detected by title, not by id, so two stored categories with the same
        // title count as one and the first met is kept. Example: companies in [Food, Travel] and
        // [Food] give Food and Travel once each, then sorted with the name comparator.
        List<Category> result = new ArrayList<Category>();

        HashMap<String, Category> map = new HashMap<String, Category>();
        for (CompanyDetails c : companies) {
            List<Category> categories = getCategoriesForCompanyDetails(c);
            for (Category cat : categories) {
                if (!map.containsKey(cat.getTitle())) {
                    result.add(cat);
                    map.put(cat.getTitle(), cat);
                }
            }
        }

        Collections.sort(result, Category.COMPARATOR_NAME_ASC);

        return result;
    }

    /**
     * Mirror of getCategoriesForCompanyDetails: the inner query selects company_id from link rows
     * for the category and the outer returns companies with those ids, run on a thread-bound
     * connection inside a savepoint.
     */
    public List<CompanyDetails> getCompaniesForCategory(Category category){
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails ,Integer> manager = helper.getCompanyDetailsManager();
        DatabaseConnection conn = null;
        Savepoint savePoint = null;
        try {
            conn = manager.startThreadConnection();
            savePoint = conn.setSavePoint(null);

            QueryBuilder<CompanyDetailsCategories,Integer> companyCategoryQb = helper.getCompanyDetailsCategoriesManager().queryBuilder();
            companyCategoryQb.selectColumns("company_id");
            SelectArg categorySelectArg = new SelectArg();
            companyCategoryQb.where().eq("category_id", categorySelectArg);

            QueryBuilder<CompanyDetails,Integer> companyDetailsQb = manager.queryBuilder();
            PreparedQuery<CompanyDetails> preparedQuery = companyDetailsQb.where().in("id", companyCategoryQb).prepare();

            preparedQuery.setArgumentHolderValue(0,category);
            companyDetailsList = helper.getCompanyDetailsManager().query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "getCompaniesForCategory error preparing query",e);
        } finally {
            try {
                conn.commit(savePoint);
                manager.endThreadConnection(conn);
            } catch (SQLException e) {
                Log.e(TAG, "getCompaniesForCategory closing connection", e);
            }
        }
        return companyDetailsList;
    }

    /**
     * Collects companies across the given categories, keeping the first company met for each
     * title, then sorts them with the company name comparator. Example: a company in two of the
     * categories appears once.
     */
    public List<CompanyDetails> getCompaniesForListCategories(List<Category> categories){
        List<CompanyDetails> result = new ArrayList<CompanyDetails>();

        HashMap<String, CompanyDetails> map = new HashMap<String, CompanyDetails>();
        for(Category c : categories){
            List<CompanyDetails> companies = getCompaniesForCategory(c);
            for (CompanyDetails comp : companies) {
                if (!map.containsKey(comp.getTitle())) {
                    result.add(comp);
                    map.put(comp.getTitle(),comp);
                }
            }
        }

        Collections.sort(result, CompanyDetails.COMPARATOR_NAME_ASC);

        return result;
    }

    /**
     * All categories sorted by title; null on failure.
     */
    public List<Category> getAllCategories() {
        List<Category> categoryList = null;
        Dao<Category, Integer> manager = helper.getCategoryManager();
        try {
            categoryList = manager.queryBuilder().orderBy("title", true).query();
        } catch (SQLException e) {
            Log.e(TAG, "getCategories error preparing query", e);
        }
        return categoryList;
    }

    /**
     * setCountOf turns the prepared query into a row count, which countOf runs; returns 0 when the
     * query fails as well as when no category has this type.
     */
    public long getNumOfCategoriesByType(String type){
        long count = 0;
        Dao<Category, Integer> manager = helper.getCategoryManager();
        try {
            QueryBuilder<Category,Integer> qb = manager.queryBuilder();
            qb.setCountOf(true);
            qb.where().eq("type",type);
            PreparedQuery<Category> pq = qb.prepare();
            count = manager.countOf(pq);
        } catch (SQLException e) {
            Log.e(TAG, "getCategories error preparing query", e);
        }
        return count;
    }
    public List<Category> getCategoriesByType(String type) {
        List<Category> result = null;
        Dao<Category, Integer> manager = helper.getCategoryManager();
        try {
            QueryBuilder<Category, Integer> qb = manager.queryBuilder();
            qb.orderBy("title", true);
            qb.where().eq("type", type);
            result = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getCategories error preparing query", e);
        }
        return result;
    }

    /**
     * Selected categories sorted by title; getAllCompanyDetailsByChosenCategories uses this to
     * choose between the join and the full list.
     */
    public List<Category> getCategoriesSelected(){
        List<Category> result = null;
        Dao<Category, Integer> manager = helper.getCategoryManager();
        try {
            QueryBuilder<Category, Integer> qb = manager.queryBuilder();
            qb.orderBy("title", true);
            qb.where().eq("selected", true);
            result = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getCategories error preparing query", e);
        }
        return result;
    }

    public List<Region> getAllRegions() {
        List<Region> regionList = null;
        Dao<Region, Integer> manager = helper.getRegionManager();
        try {
            regionList = manager.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query", e);
        }
        return regionList;
    }

    /**
     * Sorts regions by revision descending and takes the first row. Example: stored revisions 3, 7
     * and 5 give the region with 7. Null when none is stored or the query fails.
     */
    public Region getNewestRegionRevision(){
        Dao<Region, Integer> manager = helper.getRegionManager();
        QueryBuilder<Region, Integer> queryBuilder = manager.queryBuilder();
        Region newest = null;

        try {
            queryBuilder.orderBy("revision", false);

            PreparedQuery<Region> preparedQuery = queryBuilder.prepare();
            List<Region> savedRegions = manager.query(preparedQuery);

            if(savedRegions != null && savedRegions.size() > 0){
                Log.i(TAG, "newest region: "+String.valueOf(savedRegions.get(0)));
                newest = savedRegions.get(0);
            }
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query",e);
        }
        return newest;
    }

    /**
     * Same as getNewestRegionRevision for categories: highest revision first, null when none is
     * stored.
     */
    public Category getNewestCategoryRevision(){
        Dao<Category, Integer> manager = helper.getCategoryManager();
        QueryBuilder<Category, Integer> queryBuilder = manager.queryBuilder();
        Category newest = null;

        try {
            queryBuilder.orderBy("revision", false);

            PreparedQuery<Category> preparedQuery = queryBuilder.prepare();
            List<Category> savedCategories = manager.query(preparedQuery);

            if(savedCategories != null && savedCategories.size() > 0){
                Log.i(TAG, "newest category: "+String.valueOf(savedCategories.get(0)));
                newest = savedCategories.get(0);
            }
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query",e);
        }
        return newest;
    }


    /**
     * Loads every company and returns the list size, or 0 when the query fails.
     */
    public long getNumberOfCompanyDetails() {
        List<CompanyDetails> companyDetailsList = null;
        Dao<CompanyDetails, Integer> manager = helper.getCompanyDetailsManager();
        try {
            companyDetailsList = manager.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "SQL ERROR", e);
        }
        return companyDetailsList != null ? companyDetailsList.size() : 0;
    }

    public boolean deleteCompanyDetails(CompanyDetails c){
        boolean result = false;
        try{
            helper.getCompanyDetailsManager().delete(c);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCompanyDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Writes each company through updateCompanyDetails inside callBatchTasks on a thread-bound
     * connection with a savepoint. Errors from the batch call reach the caller through throws
     * Exception.
     */
    public void updateCompanyDetailsCollection(final Collection<CompanyDetails> collection) throws Exception {

        final Dao<CompanyDetails,Integer> companyDetailsManager = helper.getCompanyDetailsManager();
        companyDetailsManager.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                DatabaseConnection conn = companyDetailsManager.startThreadConnection();
                Savepoint savePoint = null;
                try {
                    conn.setAutoCommit(true);
                    savePoint = conn.setSavePoint(null);
                    for (CompanyDetails c : collection) {
                        // updateCompanyDetails catches SQL errors itself and returns null, so a
                        // failing company is logged there and the loop moves on.
                        updateCompanyDetails(c);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "updateCompanyDetailsCollection() SQL ERROR: " + ex.getMessage(), ex);
                } finally {
                    conn.commit(savePoint);
                    companyDetailsManager.endThreadConnection(conn);
                }
                return null;
            }
        });
    }

    public boolean deleteCompanyDetailsCollection(Collection<CompanyDetails> collection){

        boolean result = false;
        try{
            helper.getCompanyDetailsManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCompanyDetailsCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public CompanySummary updateCompanySummary(CompanySummary c){
        try{
            helper.getCompanySummaryManager().createOrUpdate(c);
        }
        catch(Exception ex){
            Log.e(TAG,"updateCompanySummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return c;
    }

    public boolean deleteCompanySummary(CompanySummary c){
        boolean result = false;
        try{
            helper.getCompanySummaryManager().delete(c);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCompanySummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * clearTable removes every row of the summary table and leaves the table itself in place.
     */
    public void truncateCompanySummaryTable(){
        try{
            TableUtils.clearTable(helper.getConnectionSource(), CompanySummary.class);
        }
        catch(SQLException ex){
            Log.e(TAG,"truncateCompanySummaryTable() SQL ERROR: "+ex.getMessage(),ex);
        }
    }

    /**
     * Loads all summaries to count them; 0 when the query fails.
     */
    public int getCompanySummariesCount(){
        int count = 0;
        try{
            List<CompanySummary> companies = helper.getCompanySummaryManager().queryForAll();
            count = companies.size();
        }
        catch(Exception e){
            Log.e(TAG,"getCompanySummariesCount() SQL ERROR: "+e.getMessage(),e);
        }
        return count;
    }

    /**
     * Writes the summaries inside callBatchTasks on a thread-bound connection, then writes each
     * one again in a second pass that builds the returned list.
     */
    public List<CompanySummary> updateCompanySummaryCollection(final Collection<CompanySummary> collection) throws Exception {

        final Dao<CompanySummary,Integer> companySummaryManager = helper.getCompanySummaryManager();
        companySummaryManager.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                DatabaseConnection conn = companySummaryManager.startThreadConnection();
                Savepoint savePoint = null;
                try {
                    conn.setAutoCommit(true);
                    savePoint = conn.setSavePoint(null);
                    for (CompanySummary c : collection) {
                        updateCompanySummary(c);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "updateCompanySummaryCollection() SQL ERROR: " + ex.getMessage(), ex);
                } finally {
                    conn.commit(savePoint);
                    companySummaryManager.endThreadConnection(conn);
                }
                return null;
            }
        });

        // The returned list comes from this pass and holds the summaries whose write here did not
        // throw.
        List<CompanySummary> newCollection = new ArrayList<CompanySummary>();
        for(CompanySummary c : collection){
            try{
                helper.getCompanySummaryManager().createOrUpdate(c);
                newCollection.add(c);
            }
            catch(Exception ex){
                Log.e(TAG,"updateCompanySummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }

    public boolean deleteCompanySummaryCollection(Collection<CompanySummary> collection){
        boolean result = false;
        try{
            helper.getCompanySummaryManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteCompanySummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public ContactDetailBaseModel updateContactDetailBaseModel(ContactDetailBaseModel c){
        try{
            helper.getContactDetailBaseModelManager().createOrUpdate(c);
        }
        catch(Exception ex){
            Log.e(TAG,"updateContactDetailBaseModel() SQL ERROR: "+ex.getMessage(),ex);
        }
        return c;
    }
    public boolean deleteContactDetailBaseModel(ContactDetailBaseModel c){
        boolean result = false;
        try{
            helper.getContactDetailBaseModelManager().delete(c);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteContactDetailBaseModel() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<ContactDetailBaseModel> updateContactDetailBaseModelCollection(Collection<ContactDetailBaseModel> collection){

        List<ContactDetailBaseModel> newCollection = new ArrayList<ContactDetailBaseModel>();
        for(ContactDetailBaseModel c : collection){
            try{
                helper.getContactDetailBaseModelManager().createOrUpdate(c);
                newCollection.add(c);
            }
            catch(Exception ex){
                Log.e(TAG,"updateContactDetailBaseModelCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteContactDetailBaseModelCollection(Collection<ContactDetailBaseModel> collection){

        boolean result = false;
        try{
            helper.getContactDetailBaseModelManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteContactDetailBaseModelCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Writes contact details with their hotline and their email, phone and website children,
     * returning null after an SQL error.
     */
    public ContactDetails updateContactDetails(ContactDetails contactDetails){
        try{
            // Backup children models
            List<EmailAddress> emailAddresses = new ArrayList<EmailAddress>(contactDetails.getEmailAddresses());
            // The children lists must be non-null: ArrayList's copy constructor throws a
            // NullPointerException on null, and the catch below handles only SQLException, so that
            // exception reaches the caller.
            List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>(contactDetails.getPhoneNumbers());
            List<Website> websites = new ArrayList<Website>(contactDetails.getWebsites());
            Hotline hotline = contactDetails.getHotline();

            // The hotline is written before the contact details so the contact row refers to a
            // stored hotline.
            if(hotline!= null){
                helper.getHotlineManager().createOrUpdate(hotline);
            }
            contactDetails.setHotline(hotline);

            // Contact details get their row before the children are pointed at them, so each
            // child's foreign key names a stored row.
            helper.getContactDetailsManager().createOrUpdate(contactDetails);

            // Sync children models with database model
            for(int i=0; i<emailAddresses.size(); i++){
                emailAddresses.get(i).setContactDetails(contactDetails);
            }
            // The lists returned by the collection writes are not put back on contactDetails; the
            // returned object keeps the lists it came with.
            updateEmailAddressCollection(emailAddresses);
            for(int i=0; i<phoneNumbers.size(); i++){
                phoneNumbers.get(i).setContactDetails(contactDetails);
            }
            updatePhoneNumberCollection(phoneNumbers);
            for(int i=0; i<websites.size(); i++){
                websites.get(i).setContactDetails(contactDetails);
            }
            updateWebsiteCollection(websites);

            return contactDetails;
        }
        catch(SQLException ex){
            Log.e(TAG,"updateCompanyDetails() SQL ERROR: "+ex.getMessage(),ex);
            return null;
        }
    }
    public boolean deleteContactDetails(ContactDetails c){
        boolean result = false;
        try{
            helper.getContactDetailsManager().delete(c);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteContactDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<ContactDetails> updateContactDetailsCollection(Collection<ContactDetails> collection){

        List<ContactDetails> newCollection = new ArrayList<ContactDetails>();
        for(ContactDetails c : collection){
            try{
                helper.getContactDetailsManager().createOrUpdate(c);
                newCollection.add(c);
            }
            catch(Exception ex){
                Log.e(TAG,"updateContactDetailsCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteContactDetailsCollection(Collection<ContactDetails> collection){

        boolean result = false;
        try{
            helper.getContactDetailsManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteContactDetailsCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * A null or 0 id means the address was never stored, so it is created. Any other id is updated
     * in place, or created again when its row is gone.
     */
    public EmailAddress updateEmailAddress(EmailAddress e){
        try{
            if(e.getId() != null && e.getId() != 0){
                helper.getEmailAddressManager().createOrUpdate(e);
            }
            else{
                helper.getEmailAddressManager().create(e);
            }
        }
        catch(Exception ex){
            Log.e(TAG,"updateEmailAddress() SQL ERROR: "+ex.getMessage(),ex);
        }
        return e;
    }
    public boolean deleteEmailAddress(EmailAddress e){
        boolean result = false;
        try{
            helper.getEmailAddressManager().delete(e);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteEmailAddress() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Goes through updateEmailAddress, which logs its own failures and returns the address anyway,
     * so every address ends up in the returned list.
     */
    public List<EmailAddress> updateEmailAddressCollection(Collection<EmailAddress> collection){
        List<EmailAddress> newCollection = new ArrayList<EmailAddress>();
        for(EmailAddress e : collection){
            try{
                e = updateEmailAddress(e);
                newCollection.add(e);
            }
            catch(Exception ex){
                Log.e(TAG,"updateEmailAddressCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteEmailAddressCollection(Collection<EmailAddress> collection){

        boolean result = false;
        try{
            helper.getEmailAddressManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteEmailAddressCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Copies the tester ids before writing the user, then points each at the stored user and
     * writes them. Failures are logged and the same object is returned.
     */
    public EndUserDetails updateEndUserDetails(EndUserDetails e){
        try{
            List<TesterId> tids = new ArrayList<TesterId>();
            if(e.getTesterIds() != null){
                tids.addAll(e.getTesterIds());
            }

            helper.getEndUserDetailsManager().createOrUpdate(e);

            if(tids.size()>0){
                Log.d(TAG,"persisting tester ids: "+tids);
                for(TesterId tid : tids){
                    tid.setEndUserDetails(e);
                }
                tids = updateTesterIdCollection(tids);
                Log.d(TAG,"Persisted tester ids: "+tids);
            }
        }
        catch(Exception ex){
            Log.e(TAG,"updateEndUserDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return e;
    }

    /**
     * Returns the first row queryForAll yields, or null when the table is empty or the query
     * fails.
     */
    public EndUserDetails getEndUserDetails(){
        try{
            List<EndUserDetails> details = helper.getEndUserDetailsManager().queryForAll();
            if(details != null && !details.isEmpty()){
                return details.get(0);
            }
        }
        catch(Exception ex){
            Log.e(TAG,"getEndUserDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return null;
    }

    public boolean deleteEndUserDetails(EndUserDetails e){
        boolean result = false;
        try{
            helper.getEndUserDetailsManager().delete(e);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteAlertSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public List<TesterId> getTesterIdAll(){
        List<TesterId> testerIds = null;
        Dao<TesterId, Integer> manager = helper.getTesterIdManager();
        try {
            QueryBuilder<TesterId, Integer> qb = manager.queryBuilder();
            testerIds = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "SQL Error: ", e);
        }
        return testerIds;
    }

    public TesterId getTesterIdById(Integer id){
        TesterId t = null;
        try{
            t = helper.getTesterIdManager().queryForId(id);
        }
        catch(Exception ex){
            Log.e(TAG,"getTesterIdById() SQL ERROR: "+ex.getMessage(),ex);
        }
        return t;
    }

    /**
     * Tester ids whose tester_id column equals testId exactly; null on failure.
     */
    public List<TesterId> getAllTesterIdByTestId(String testId) {
        List<TesterId> list = null;
        Dao<TesterId, Integer> manager = helper.getTesterIdManager();
        try {
            QueryBuilder<TesterId, Integer> qb = manager.queryBuilder();
            qb.where().eq("tester_id", testId);
            list = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllTesterIdByTestId error preparing query", e);
        }
        return list;
    }

    public TesterId updateTesterId(TesterId t){
        try{
            helper.getTesterIdManager().createOrUpdate(t);
        }
        catch(Exception ex){
            Log.e(TAG,"updateTesterId() SQL ERROR: "+ex.getMessage(),ex);
        }
        return t;
    }
    public List<TesterId> updateTesterIdCollection(Collection<TesterId> collection){

        List<TesterId> newCollection = new ArrayList<TesterId>();
        for(TesterId t : collection){
            try{
                helper.getTesterIdManager().createOrUpdate(t);
                newCollection.add(t);
            }
            catch(Exception ex){
                Log.e(TAG,"updateTesterIdCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteTesterId(TesterId t){
        boolean result = false;
        try{
            helper.getTesterIdManager().delete(t);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteTesterId() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public Field updateField(Field f){
        try{
            helper.getFieldManager().createOrUpdate(f);
        }
        catch(Exception ex){
            Log.e(TAG,"updateField() SQL ERROR: "+ex.getMessage(),ex);
        }
        return f;
    }
    public boolean deleteField(Field f){
        boolean result = false;
        try{
            helper.getFieldManager().delete(f);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteField() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<Field> updateFieldCollection(Collection<Field> collection){

        List<Field> newCollection = new ArrayList<Field>();
        for(Field f : collection){
            try{
                helper.getFieldManager().createOrUpdate(f);
                newCollection.add(f);
            }
            catch(Exception ex){
                Log.e(TAG,"updateFieldCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteFieldCollection(Collection<Field> collection){

        boolean result = false;
        try{
            helper.getFieldManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteFieldCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public FieldSubmission updateFieldSubmission(FieldSubmission f){
        try{
            helper.getFieldSubmissionManager().createOrUpdate(f);
        }
        catch(Exception ex){
            Log.e(TAG,"updateFieldSubmission() SQL ERROR: "+ex.getMessage(),ex);
        }
        return f;
    }
    public boolean deleteFieldSubmission(FieldSubmission f){
        boolean result = false;
        try{
            helper.getFieldSubmissionManager().delete(f);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteFieldSubmission() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<FieldSubmission> updateFieldSubmissionCollection(Collection<FieldSubmission> collection){

        List<FieldSubmission> newCollection = new ArrayList<FieldSubmission>();
        for(FieldSubmission f : collection){
            try{
                helper.getFieldSubmissionManager().createOrUpdate(f);
                newCollection.add(f);
            }
            catch(Exception ex){
                Log.e(TAG,"updateFieldSubmissionCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteFieldSubmissionCollection(Collection<FieldSubmission> collection){

        boolean result = false;
        try{
            helper.getFieldSubmissionManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteFieldSubmissionCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Writes a form and its fields and reloads the fields from the database. A failure is logged
     * and the form is still returned, with its id logged afterwards.
     */
    public Form updateForm(Form f){
        try{
            // A form with id 0 is created first so it has an id before its fields refer to it; any
            // other id is written only by the update at the end.
            if(f.getId() == 0){
                helper.getFormManager().create(f);
            }

            // link the fields to the form, persist them and reload them from the database
            ArrayList<Field> fields = new ArrayList<Field>();
            // A null field collection makes addAll throw, which the catch below logs, skipping the
            // field writes and the final update.
            fields.addAll(f.getFields());
            if(fields != null && !fields.isEmpty()){
                for(Field fi : fields){
                    fi.setForm(f);
                    helper.getFieldManager().createOrUpdate(fi);
                }
                // Reloading by fk_form_id puts the stored rows on the form, including fields
                // stored for it earlier that were not in this call.
                List<Field> refreshedFields = helper.getFieldManager().queryForEq("fk_form_id", f.getId());
                f.setFields(refreshedFields);
            }

            helper.getFormManager().update(f);
        }
        catch(Exception ex){
            Log.e(TAG,"updateForm() SQL ERROR: "+ex.getMessage(),ex);
        }
        Log.d(TAG, "updateForm() #" + f.getId());
        return f;
    }
    public boolean deleteForm(Form f){
        boolean result = false;
        try{
            helper.getFormManager().delete(f);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteForm() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Unlike updateForm, writes each form with createOrUpdate alone, so its fields are neither
     * linked nor written.
     */
    public List<Form> updateFormCollection(Collection<Form> collection){

        List<Form> newCollection = new ArrayList<Form>();
        for(Form f : collection){
            try{
                helper.getFormManager().createOrUpdate(f);
                newCollection.add(f);
            }
            catch(Exception ex){
                Log.e(TAG,"updateFormCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteFormCollection(Collection<Form> collection){

        boolean result = false;
        try{
            helper.getFormManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteFormCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public HeaderBarLogo updateHeaderBarLogo(HeaderBarLogo h){
        try{
            helper.getHeaderBarLogoManager().createOrUpdate(h);
        }
        catch(Exception ex){
            Log.e(TAG,"updateHeaderBarLogo() SQL ERROR: "+ex.getMessage(),ex);
        }
        return h;
    }
    public boolean deleteHeaderBarLogo(HeaderBarLogo h){
        boolean result = false;
        try{
            helper.getHeaderBarLogoManager().delete(h);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteHeaderBarLogo() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<HeaderBarLogo> updateHeaderBarLogoCollection(Collection<HeaderBarLogo> collection){

        List<HeaderBarLogo> newCollection = new ArrayList<HeaderBarLogo>();
        for(HeaderBarLogo h : collection){
            try{
                helper.getHeaderBarLogoManager().createOrUpdate(h);
                newCollection.add(h);
            }
            catch(Exception ex){
                Log.e(TAG,"updateHeaderBarLogoCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteHeaderBarLogoCollection(Collection<HeaderBarLogo> collection){

        boolean result = false;
        try{
            helper.getHeaderBarLogoManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteHeaderBarLogoCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * An id of 0 is created; any other id goes through update, which does not insert, so a
     * hologram whose row is gone is not created here.
     */
    public Hologram updateHologram(Hologram h){
        try{
            if(h.getId() == 0){
                helper.getHologramManager().create(h);
            }
            else{
                helper.getHologramManager().update(h);
            }
        }
        catch(Exception ex){
            Log.e(TAG,"updateHologram() SQL ERROR: "+ex.getMessage(),ex);
        }
        return h;
    }
    public boolean deleteHologram(Hologram h){
        boolean result = false;
        try{
            helper.getHologramManager().delete(h);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteHologram() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<Hologram> updateHologramCollection(Collection<Hologram> collection){

        List<Hologram> newCollection = new ArrayList<Hologram>();
        for(Hologram h : collection){
            try{
                helper.getHologramManager().createOrUpdate(h);
                newCollection.add(h);
            }
            catch(Exception ex){
                Log.e(TAG,"updateHologramCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteHologramCollection(Collection<Hologram> collection){

        boolean result = false;
        try{
            helper.getHologramManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteHologramCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public Hotline updateHotline(Hotline h){
        try{
            helper.getHotlineManager().createOrUpdate(h);
        }
        catch(Exception ex){
            Log.e(TAG,"updateHotline() SQL ERROR: "+ex.getMessage(),ex);
        }
        return h;
    }
    public boolean deleteHotline(Hotline h){
        boolean result = false;
        try{
            helper.getHotlineManager().delete(h);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteHotline() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<Hotline> updateHotlineCollection(Collection<Hotline> collection){

        List<Hotline> newCollection = new ArrayList<Hotline>();
        for(Hotline h : collection){
            try{
                helper.getHotlineManager().createOrUpdate(h);
                newCollection.add(h);
            }
            catch(Exception ex){
                Log.e(TAG,"updateHotlineCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteHotlineCollection(Collection<Hotline> collection) {
        boolean result = false;
        try {
            helper.getHotlineManager().delete(collection);
            result = true;
        } catch (Exception ex) {
            Log.e(TAG, "deleteHotlineCollection() SQL ERROR: " + ex.getMessage(), ex);
        }
        return result;
    }

    public ImageSize updateImageSize(ImageSize i){
        try{
            helper.getImageSizeManager().createOrUpdate(i);
        }
        catch(Exception ex){
            Log.e(TAG,"updateImageSize() SQL ERROR: "+ex.getMessage(),ex);
        }
        return i;
    }
    public boolean deleteImageSize(ImageSize i){
        boolean result = false;
        try{
            helper.getImageSizeManager().delete(i);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteImageSize() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<ImageSize> updateImageSizeCollection(Collection<ImageSize> collection){

        List<ImageSize> newCollection = new ArrayList<ImageSize>();
        for(ImageSize i : collection){
            try{
                helper.getImageSizeManager().createOrUpdate(i);
                newCollection.add(i);
            }
            catch(Exception ex){
                Log.e(TAG,"updateImageSizeCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteImageSizeCollection(Collection<ImageSize> collection){

        boolean result = false;
        try{
            helper.getImageSizeManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteImageSizeCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public Language updateLanguage(Language l){
        try{
            helper.getLanguageManager().createOrUpdate(l);
        }
        catch(Exception ex){
            Log.e(TAG,"updateLanguage() SQL ERROR: "+ex.getMessage(),ex);
        }
        return l;
    }
    public boolean deleteLanguage(Language l){
        boolean result = false;
        try{
            helper.getLanguageManager().delete(l);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteLanguage() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<Language> updateLanguageCollection(Collection<Language> collection){
        List<Language> newCollection = new ArrayList<Language>();
        for(Language l : collection){
            try{
                helper.getLanguageManager().createOrUpdate(l);
                newCollection.add(l);
            }
            catch(Exception ex){
                Log.e(TAG,"updateLanguageCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteLanguageCollection(Collection<Language> collection){
        boolean result = false;
        try{
            helper.getLanguageManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteLanguageCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Summaries whose fk_company_details column equals the company's id; null on failure.
     */
    public List<MembershipCardSummary> getMembershipCardSummary(CompanyDetails cd){
        List<MembershipCardSummary> list = null;
        try{
            Dao<MembershipCardSummary,Integer> manager = helper.getMembershipCardSummaryManager();
            list = manager.queryForEq("fk_company_details", cd.getId());
        }
        catch(Exception ex){
            Log.e(TAG,"updateMembershipCardSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return list;
    }

    public MembershipCardSummary updateMembershipCardSummary(MembershipCardSummary m){
        try{
            helper.getMembershipCardSummaryManager().createOrUpdate(m);
        }
        catch(Exception ex){
            Log.e(TAG,"updateMembershipCardSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return m;
    }
    public boolean deleteMembershipCardSummary(MembershipCardSummary m){
        boolean result = false;
        try{
            helper.getMembershipCardSummaryManager().delete(m);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteMembershipCardSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<MembershipCardSummary> updateMembershipCardSummaryCollection(Collection<MembershipCardSummary> collection){

        List<MembershipCardSummary> newCollection = new ArrayList<MembershipCardSummary>();
        for(MembershipCardSummary m : collection){
            try{
                helper.getMembershipCardSummaryManager().createOrUpdate(m);
                newCollection.add(m);
            }
            catch(Exception ex){
                Log.e(TAG,"updateMembershipCardSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteMembershipCardSummaryCollection(Collection<MembershipCardSummary> collection){
        boolean result = false;
        try{
            helper.getMembershipCardSummaryManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteMembershipCardSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public MembershipCardDetails getMembershipCardDetailsById(int id){
        MembershipCardDetails d = null;
        try {
            d = helper.getMembershipCardDetailsManager().queryForId(id);
        }
        catch (Exception ex){
            Log.e(TAG, "getMembershipCardDetailsById() SQL ERROR: " + ex.getMessage(), ex);
        }
        return d;
    }
    /**
     * Writes the card, then its form and hologram, then updates the card so it holds their ids.
     * The first write gives a new card its row before those objects are handled.
     */
    public MembershipCardDetails updateMembershipCardDetails(MembershipCardDetails m){
        try{
            helper.getMembershipCardDetailsManager().createOrUpdate(m);

            Form form = m.getForm();
            Hologram hologram = m.getHologram();

            if(form != null){
                form = updateForm(form);
            }

            if(hologram != null){
                hologram = updateHologram(hologram);
            }

            m.setForm(form);
            m.setHologram(hologram);

            helper.getMembershipCardDetailsManager().update(m);
        }
        catch(Exception ex){
            Log.e(TAG,"updateMembershipCardDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return m;
    }
    public boolean deleteMembershipCardDetails(MembershipCardDetails m){
        boolean result = false;
        try{
            helper.getMembershipCardDetailsManager().delete(m);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteMembershipCardDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Goes through updateMembershipCardDetails, so each card's form and hologram are written too;
     * that method logs and returns the card on failure, so every card reaches the returned list.
     */
    public List<MembershipCardDetails> updateMembershipCardDetailsCollection(Collection<MembershipCardDetails> collection){

        List<MembershipCardDetails> newCollection = new ArrayList<MembershipCardDetails>();
        for(MembershipCardDetails m : collection){
            try{
                m = updateMembershipCardDetails(m);
                newCollection.add(m);
            }
            catch(Exception ex){
                Log.e(TAG,"updateMembershipCardDetailsCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteMembershipCardDetailsCollection(Collection<MembershipCardDetails> collection){
        boolean result = false;
        try{
            helper.getMembershipCardDetailsManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteMembershipCardDetailsCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public MenuServiceItem updateMenuServiceItem(MenuServiceItem m){
        try{
            helper.getMenuServiceItemManager().createOrUpdate(m);
        }
        catch(Exception ex){
            Log.e(TAG,"updateMenuServiceItem() SQL ERROR: "+ex.getMessage(),ex);
        }
        return m;
    }
    public boolean deleteMenuServiceItem(MenuServiceItem m){
        boolean result = false;
        try{
            helper.getMenuServiceItemManager().delete(m);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteMenuServiceItem() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<MenuServiceItem> updateMenuServiceItemCollection(Collection<MenuServiceItem> collection){

        List<MenuServiceItem> newCollection = new ArrayList<MenuServiceItem>();
        for(MenuServiceItem m : collection){
            try{
                helper.getMenuServiceItemManager().createOrUpdate(m);
                newCollection.add(m);
            }
            catch(Exception ex){
                Log.e(TAG,"updateMenuServiceItemCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteMenuServiceItemCollection(Collection<MenuServiceItem> collection){

        boolean result = false;
        try{
            helper.getMenuServiceItemManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteMenuServiceItemCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public PaymentProvider updatePaymentProvider(PaymentProvider p){
        try{
            helper.getPaymentProviderManager().createOrUpdate(p);
        }
        catch(Exception ex){
            Log.e(TAG,"updatePaymentProvider() SQL ERROR: "+ex.getMessage(),ex);
        }
        return p;
    }
    public boolean deletePaymentProvider(PaymentProvider p){
        boolean result = false;
        try{
            helper.getPaymentProviderManager().delete(p);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deletePaymentProvider() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<PaymentProvider> updatePaymentProviderCollection(Collection<PaymentProvider> collection){

        List<PaymentProvider> newCollection = new ArrayList<PaymentProvider>();
        for(PaymentProvider p : collection){
            try{
                helper.getPaymentProviderManager().createOrUpdate(p);
                newCollection.add(p);
            }
            catch(Exception ex){
                Log.e(TAG,"updatePaymentProviderCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deletePaymentProviderCollection(Collection<PaymentProvider> collection){

        boolean result = false;
        try{
            helper.getPaymentProviderManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deletePaymentProviderCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Same id rule as updateEmailAddress: null or 0 creates the number, any other id goes through
     * createOrUpdate.
     */
    public PhoneNumber updatePhoneNumber(PhoneNumber p){
        try{
            if(p.getId() != null && p.getId() != 0){
                helper.getPhoneNumberManager().createOrUpdate(p);
            }
            else{
                helper.getPhoneNumberManager().create(p);
            }
        }
        catch(Exception ex){
            Log.e(TAG,"updatePhoneNumber() SQL ERROR: "+ex.getMessage(),ex);
        }
        return p;
    }
    public boolean deletePhoneNumber(PhoneNumber p){
        boolean result = false;
        try{
            helper.getPhoneNumberManager().delete(p);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deletePhoneNumber() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Goes through updatePhoneNumber, so a number with id null or 0 is created and the rest are
     * updated, or created again when their row is gone.
     */
    public List<PhoneNumber> updatePhoneNumberCollection(Collection<PhoneNumber> collection){

        List<PhoneNumber> newCollection = new ArrayList<PhoneNumber>();
        for(PhoneNumber p : collection){
            try{
                p = updatePhoneNumber(p);
                newCollection.add(p);
            }
            catch(Exception ex){
                Log.e(TAG,"updatePhoneNumberCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deletePhoneNumberCollection(Collection<PhoneNumber> collection){

        boolean result = false;
        try{
            helper.getPhoneNumberManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deletePhoneNumberCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * An id of 0 is taken as never stored and created directly; any other id goes through
     * createOrUpdate, which also creates it when its row is gone.
     */
    public RatingService updateRatingService(RatingService r){
        try{
            if(r.getId() == 0){
                helper.getRatingServiceManager().create(r);
            }
            else{
                helper.getRatingServiceManager().createOrUpdate(r);
            }
        }
        catch(Exception ex){
            Log.e(TAG,"updateRatingService() SQL ERROR: "+ex.getMessage(),ex);
        }
        return r;
    }
    public boolean deleteRatingService(RatingService r){
        boolean result = false;
        try{
            helper.getRatingServiceManager().delete(r);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteRatingService() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<RatingService> updateRatingServiceCollection(Collection<RatingService> collection){

        List<RatingService> newCollection = new ArrayList<RatingService>();
        for(RatingService r : collection){
            try{
                helper.getRatingServiceManager().createOrUpdate(r);
                newCollection.add(r);
            }
            catch(Exception ex){
                Log.e(TAG,"updateRatingServiceCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteRatingServiceCollection(Collection<RatingService> collection){

        boolean result = false;
        try{
            helper.getRatingServiceManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteRatingServiceCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * With checkForActive, the selected flag of the stored region is copied onto r first, so
     * overwriting the row keeps the stored selection. Example: stored region 4 selected, incoming
     * region 4 unselected, write keeps it selected.
     */
    public Region updateRegion(Region r, boolean checkForActive){
        try{
            if(checkForActive){
                Region saved = helper.getRegionManager().queryForId(r.getId());
                if(saved != null){
                    r.setSelected(saved.getSelected());
                }
            }
            helper.getRegionManager().createOrUpdate(r);

        }
        catch(Exception ex){
            Log.e(TAG,"updateRegion() SQL ERROR: "+ex.getMessage(),ex);
        }
        return r;
    }

    /**
     * Updates a region and makes it the active one
     */
    public Region updateRegionAndMarkItAsActive(Region r){
        // Matches stored regions to r by title ignoring case: the match is written as r with
        // selected set, and every other selected region is cleared. Example: stored A selected and
        // B, r titled b, gives B selected and A cleared. If no stored title matches, r is not
        // written. An SQL error returns null.
        try {
            r.setSelected(true);
            List<Region> allRegions = getAllRegions();
            for (Region storedRegion : allRegions) {
                if (storedRegion.getTitle().equalsIgnoreCase(r.getTitle())) {
                    helper.getRegionManager().update(r);
                } else if (storedRegion.getSelected()) {
                    storedRegion.setSelected(false);
                    helper.getRegionManager().update(storedRegion);
                }
            }
        } catch (SQLException e) {
            r = null;
        }
        return r;
    }

    public boolean deleteRegion(Region r){
        boolean result = false;
        try{
            helper.getRegionManager().delete(r);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteRegion() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<Region> updateRegionCollection(Collection<Region> collection){

        List<Region> newCollection = new ArrayList<Region>();
        for(Region r : collection){
            try{
                helper.getRegionManager().createOrUpdate(r);
                newCollection.add(r);
            }
            catch(Exception ex){
                Log.e(TAG,"updateRegionCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteRegionCollection(Collection<Region> collection){
        boolean result = false;
        try{
            helper.getRegionManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteRegionCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public Region getRegionById(int id){
        Region saved = null;
        try{
            saved = helper.getRegionManager().queryForId(id);
        }
        catch(SQLException ex){
            Log.e(TAG,"getRegionById() SQL ERROR: "+ex.getMessage(),ex);
        }
        return saved;
    }

    /**
     * First region with selected set, or null when none is or the query fails.
     */
    public Region getActiveRegion(){
        Region activeRegion = null;
        Dao<Region, Integer> manager = helper.getRegionManager();
        QueryBuilder<Region, Integer> queryBuilder = manager.queryBuilder();
        try {
            queryBuilder.where().eq("selected", true);
            List<Region> regionList =queryBuilder.query();
            if(regionList != null && !regionList.isEmpty()){
                activeRegion = regionList.get(0);
                Log.d(TAG,"Region found active: "+activeRegion.getTitle());
            }
            else{
                Log.d(TAG,"No regions found active");
            }
        } catch (SQLException e) {
            Log.e(TAG, "getCompanyDetails error preparing query", e);
        }
        return activeRegion;
    }

    /**
     * Writes a registration and its fields; one with id 0 and null text is dropped and null
     * returned without touching the database.
     */
    public Registration updateRegistration(Registration r){
        try{
            Collection<Field> fields = r.getFields();
            if(r.getId() == 0 && r.getText() == null){
                r = null;
            }
            else{
                // Id 0 is created so the fields below can refer to a stored registration; any
                // other id goes through createOrUpdate.
                if(r.getId() == 0){
                    helper.getRegistrationManager().create(r);
                }
                else{
                    helper.getRegistrationManager().createOrUpdate(r);
                }

                // link the fields to the registration and persist them
                if(fields != null){
                    for(Field f : fields){
                        f.setRegistration(r);
                        updateField(f);
                    }
                    // The registration is written again after its fields so its own row reflects
                    // the linked list.
                    r.setFields(fields);
                    helper.getRegistrationManager().createOrUpdate(r);
                }
            }
        }
        catch(Exception ex){
            Log.e(TAG,"updateRegistration() SQL ERROR: "+ex.getMessage(),ex);
        }
        return r;
    }
    public boolean deleteRegistration(Registration r){
        boolean result = false;
        try{
            helper.getRegistrationManager().delete(r);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteRegistration() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Writes registrations with createOrUpdate alone, so unlike updateRegistration their fields
     * are not linked and ones with id 0 and no text are stored too.
     */
    public List<Registration> updateRegistrationCollection(Collection<Registration> collection){

        List<Registration> newCollection = new ArrayList<Registration>();
        for(Registration r : collection){
            try{
                helper.getRegistrationManager().createOrUpdate(r);
                newCollection.add(r);
            }
            catch(Exception ex){
                Log.e(TAG,"updateRegistrationCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteRegistrationCollection(Collection<Registration> collection){

        boolean result = false;
        try{
            helper.getRegistrationManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteRegistrationCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public Setting updateSetting(Setting s){
        try{
            helper.getSettingManager().createOrUpdate(s);
        }
        catch(Exception ex){
            Log.e(TAG,"updateSetting() SQL ERROR: "+ex.getMessage(),ex);
        }
        return s;
    }
    public boolean deleteSetting(Setting s){
        boolean result = false;
        try{
            helper.getSettingManager().delete(s);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteSetting() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<Setting> updateSettingCollection(Collection<Setting> collection){

        List<Setting> newCollection = new ArrayList<Setting>();
        for(Setting s : collection){
            try{
                helper.getSettingManager().createOrUpdate(s);
                newCollection.add(s);
            }
            catch(Exception ex){
                Log.e(TAG,"updateSettingCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteSettingCollection(Collection<Setting> collection){

        boolean result = false;
        try{
            helper.getSettingManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteSettingCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public TinyLogo updateTinyLogo(TinyLogo t){
        try{
            helper.getTinyLogoManager().createOrUpdate(t);
        }
        catch(Exception ex){
            Log.e(TAG,"updateTinyLogo() SQL ERROR: "+ex.getMessage(),ex);
        }
        return t;
    }
    public boolean deleteTinyLogo(TinyLogo t){
        boolean result = false;
        try{
            helper.getTinyLogoManager().delete(t);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteTinyLogo() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<TinyLogo> updateTinyLogoCollection(Collection<TinyLogo> collection){

        List<TinyLogo> newCollection = new ArrayList<TinyLogo>();
        for(TinyLogo t : collection){
            try{
                helper.getTinyLogoManager().createOrUpdate(t);
                newCollection.add(t);
            }
            catch(Exception ex){
                Log.e(TAG,"updateTinyLogoCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteTinyLogoCollection(Collection<TinyLogo> collection){

        boolean result = false;
        try{
            helper.getTinyLogoManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteTinyLogoCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    public VoucherSummary updateVoucherSummary(VoucherSummary v){
        try{
            helper.getVoucherSummaryManager().createOrUpdate(v);
        }
        catch(Exception ex){
            Log.e(TAG,"updateVoucherSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return v;
    }
    public boolean deleteVoucherSummary(VoucherSummary v){
        boolean result = false;
        try{
            helper.getVoucherSummaryManager().delete(v);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteVoucherSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    public List<VoucherSummary> updateVoucherSummaryCollection(Collection<VoucherSummary> collection){

        List<VoucherSummary> newCollection = new ArrayList<VoucherSummary>();
        for(VoucherSummary v : collection){
            try{
                helper.getVoucherSummaryManager().createOrUpdate(v);
                newCollection.add(v);
            }
            catch(Exception ex){
                Log.e(TAG,"updateVoucherSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteVoucherSummaryCollection(Collection<VoucherSummary> collection){

        boolean result = false;
        try{
            helper.getVoucherSummaryManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteVoucherSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Reloads the company by id and copies its active vouchers into a new list. Null when the
     * company has none, when it is not stored, since calling getActiveVouchers on null throws and
     * is caught, or when the query fails.
     */
    public List<VoucherDetails> getVoucherDetails(CompanyDetails companyDetails){
        List<VoucherDetails> voucherDetailsList = null;
        if(voucherDetailsList == null || voucherDetailsList.isEmpty()){
            try{
                CompanyDetails details = helper.getCompanyDetailsManager().queryForId(companyDetails.getId());
                if(details.getActiveVouchers() != null){
                    voucherDetailsList = new ArrayList<VoucherDetails>(details.getActiveVouchers());
                }
            }
            catch(Exception ex){
                Log.e(TAG,"getVoucherDetails() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return voucherDetailsList;
    }
    /**
     * Stores a voucher only while now is before its end: created when its id has no row, updated
     * otherwise. An expired voucher returns null; a null end throws inside the try, is logged, and
     * v comes back unchanged.
     */
    public VoucherDetails updateVoucherDetails(VoucherDetails v){
        try{
            // only insert VoucherDetails not yet expired
            // Date.before returns true if time stamp is earlier than timestamped param
            // i.e. the transaction only proceeds if now is before the end date
            Date now = new Date();
            if(now.before(v.getEnd())){
                VoucherDetails vd = helper.getVoucherDetailsManager().queryForId(v.getId());
                if(vd == null){
                    helper.getVoucherDetailsManager().create(v);
                }
                else{
                    helper.getVoucherDetailsManager().update(v);
                }
            }
            else{
                Log.e(TAG, "Expired offer won't persist: " + v.getName()+" "+v.getSubline() + " ended: " + v.getEnd().toString());
                v = null;
            }
        }
        catch(Exception ex){
            Log.e(TAG,"updateVoucherSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return v;
    }

    /**
     * Merges a voucher received from the server into the database. A new voucher is stored whole
     * with mySamy taken from the server flag; an existing one gets only the listed fields copied
     * onto the stored row. Expired vouchers and any failure return null.
     */
    public VoucherDetails mergeSerializedVoucherWithDatabaseVoucher(VoucherDetails serializedVoucher){
        try{
            // only insert VoucherDetails not yet expired
            // Date.before returns true if time stamp is earlier than time-stamped param
            // i.e. the transaction only proceeds if now is before the end date
            Date now = new Date();
            if(now.before(serializedVoucher.getEnd())){
                VoucherDetails dbVoucher = helper.getVoucherDetailsManager().queryForId(serializedVoucher.getId());
                if(dbVoucher == null){
                    // voucher didn't exist before, so persist the entity
                    serializedVoucher.setMySamy(serializedVoucher.isServerMySamy());
                    helper.getVoucherDetailsManager().create(serializedVoucher);
                }
                else{
                    // voucher did exist before, so copy only selected attributes onto the stored one
                    dbVoucher.setRevision(serializedVoucher.getRevision());
                    dbVoucher.setNeedsLocation(serializedVoucher.isNeedsLocation());
                    dbVoucher.setLocked(serializedVoucher.isLocked());
                    dbVoucher.setCategoryIds(serializedVoucher.getCategoryIds());
                    dbVoucher.setName(serializedVoucher.getName());
                    dbVoucher.setDescription(serializedVoucher.getDescription());

                    dbVoucher.setStart(serializedVoucher.getStart());
                    dbVoucher.setEnd(serializedVoucher.getEnd());
                    dbVoucher.setTimeLimit(serializedVoucher.getTimeLimit());
                    dbVoucher.setType(serializedVoucher.getType());
                    dbVoucher.setUrl(serializedVoucher.getUrl());
                    dbVoucher.setSubline(serializedVoucher.getSubline());
                    dbVoucher.setShare(serializedVoucher.isShare());
                    dbVoucher.setVoucherCode(serializedVoucher.getVoucherCode());
                    dbVoucher.setVoucherScanHtml(serializedVoucher.getVoucherScanHtml());
                    dbVoucher.setVoucherHtml(serializedVoucher.getVoucherHtml());
                    helper.getVoucherDetailsManager().update(dbVoucher);
                    // The stored instance is returned, so the caller gets its fields that were not
                    // copied, such as its own mySamy flag, rather than the server's.
                    serializedVoucher = dbVoucher;
                }
            }
            else{
                Log.e(TAG, "Expired offer won't persist: " + serializedVoucher.getName()+" "+serializedVoucher.getSubline() + " ended: " + serializedVoucher.getEnd().toString());
                serializedVoucher = null;
            }
        }
        catch(Exception ex){
            Log.e(TAG,"mergeSerializedVoucherWithDatabaseVoucher() SQL ERROR: "+ex.getMessage(),ex);
            serializedVoucher = null;
        }
        return serializedVoucher;
    }

    public boolean deleteVoucherDetails(VoucherDetails v){
        boolean result = false;
        try{
            helper.getVoucherDetailsManager().delete(v);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteVoucherSummary() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * Clears mySamy on a voucher whose company is not in mySamy, then writes it. When a flagged
     * voucher has no company, reading the company's flag throws; the catch logs it and that
     * voucher is left out of the returned list.
     */
    public List<VoucherDetails> updateVoucherDetailsCollection(Collection<VoucherDetails> collection){

        List<VoucherDetails> newCollection = new ArrayList<VoucherDetails>();
        for(VoucherDetails v : collection){
            try{
                // need to correct the mySamy property here if the company isn't mySamy
                if (v.isMySamy() && !v.getCompanyDetails().isMySamy()) {
                    v.setMySamy(false);
                }
                helper.getVoucherDetailsManager().createOrUpdate(v);
                newCollection.add(v);
            }
            catch(Exception ex){
                Log.e(TAG,"updateVoucherSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteVoucherDetailsCollection(Collection<VoucherDetails> collection){

        boolean result = false;
        try{
            helper.getVoucherDetailsManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteVoucherSummaryCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Same id rule as updateEmailAddress and updatePhoneNumber: null or 0 creates, any other id
     * goes through createOrUpdate.
     */
    public Website updateWebsite(Website w) {
        try {
            if (w.getId() != null && w.getId() != 0) {
                helper.getWebsiteManager().createOrUpdate(w);
            } else {
                helper.getWebsiteManager().create(w);
            }
        } catch (Exception ex) {
            Log.e(TAG, "updateWebsite() SQL ERROR: " + ex.getMessage(), ex);
        }
        return w;
    }

    public boolean deleteWebsite(Website w){
        boolean result = false;
        try{
            helper.getWebsiteManager().delete(w);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteWebsite() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * updateWebsite logs its own failures and returns the website, so every website ends up in the
     * returned list.
     */
    public List<Website> updateWebsiteCollection(Collection<Website> collection){
        List<Website> newCollection = new ArrayList<Website>();
        for(Website w : collection){
            try{
                w = updateWebsite(w);
                newCollection.add(w);
            }
            catch(Exception ex){
                Log.e(TAG,"updateWebsiteCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }

    public boolean deleteWebsiteCollection(Collection<Website> collection){

        boolean result = false;
        try{
            helper.getWebsiteManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteWebsiteCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Looks for a stored simple branch with exactly the same latitude and longitude; if one exists
     * it is returned and s is not written, including the company set on it. Otherwise s is created
     * and returned. Null input or a failure gives null.
     */
    public SimpleBranch updateSimpleBranch(SimpleBranch s) {
        SimpleBranch branch = null;
        if (s == null) {
            Log.wtf(TAG, "updateSimpleBranch() Trying to create null");
        } else {
            Dao<SimpleBranch, Integer> simpleBranchManager = helper.getSimpleBranchManager();
            try {
                // First we check if we have a SimpleBranch in db with location parameters equal to the ones given to us
                QueryBuilder<SimpleBranch, Integer> qb = simpleBranchManager.queryBuilder();
                // Coordinates must match exactly. Example: 48.2 and 48.20001 count as different
                // places, so a second row is created.
                List<SimpleBranch> result = qb.where().eq("latitude", s.getLatitude()).and().eq("longitude", s.getLongitude()).query();
                if (result == null || result.isEmpty()) {
                    // if nothing is found we persist the given SimpleBranch s
                    simpleBranchManager.create(s);
                    branch = s;
                } else {
                    // we found something so we hand the persisted instance back
                    branch = result.get(0);
                }
            } catch (Exception ex) {
                Log.e(TAG, "updateSimpleBranch() SQL ERROR: " + ex.getMessage(), ex);
            }
        }
        return branch;
    }

    public boolean deleteSimpleBranch(SimpleBranch s){
        boolean result = false;
        try{
            helper.getSimpleBranchManager().delete(s);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteSimpleBranch() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }
    /**
     * A null returned by updateSimpleBranch is still added, so the list can contain null entries.
     */
    public List<SimpleBranch> updateSimpleBranchCollection(Collection<SimpleBranch> collection){
        List<SimpleBranch> newCollection = new ArrayList<SimpleBranch>();
        for(SimpleBranch s : collection){
            try{
                s = updateSimpleBranch(s);
                newCollection.add(s);
            }
            catch(Exception ex){
                Log.e(TAG,"updateSimpleBranchCollection() SQL ERROR: "+ex.getMessage(),ex);
            }
        }
        return newCollection;
    }
    public boolean deleteSimpleBranchCollection(Collection<SimpleBranch> collection){

        boolean result = false;
        try{
            helper.getSimpleBranchManager().delete(collection);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"deleteSimpleBranchCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Creates the interaction's location first so the interaction row can refer to it; true only
     * when both writes succeed.
     */
    public boolean addInteraction(Interaction interaction){
        boolean result = false;
        try{
            helper.getInteractionLocationManager().create(interaction.getInteractionLocation());
            helper.getInteractionManager().createOrUpdate(interaction);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"addInteraction() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Deletes the location and then the interaction; an exception from either gives false, and a
     * location already deleted stays deleted.
     */
    public boolean removeInteraction(Interaction interaction){
        boolean result = false;
        try{
            helper.getInteractionLocationManager().delete(interaction.getInteractionLocation());
            helper.getInteractionManager().delete(interaction);
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"removeInteraction() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Interactions not yet being processed; null on failure.
     */
    public List<Interaction> getInteractions(){
        List<Interaction> result = null;
        try{
            QueryBuilder<Interaction,Integer> qb = helper.getInteractionManager().queryBuilder();
            qb.where().eq("processing", false);
            result = qb.query();
        }
        catch(Exception ex){
            Log.e(TAG,"addInteraction() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Returns the interactions not yet being processed and marks each as processing, so later
     * calls here and to getInteractions skip them. cancelProcessingInteractions clears the flag
     * again. Any failure returns null, even if some rows were already marked.
     */
    public List<Interaction> processInteractions(){
        List<Interaction> result = null;
        try{
            Dao<Interaction, Integer> interactionManager = helper.getInteractionManager();
            QueryBuilder<Interaction,Integer> qb = interactionManager.queryBuilder();
            qb.where().eq("processing", false);
            result = qb.query();
            if(result != null && !result.isEmpty()){
                for(Interaction i : result){
                    i.setProcessing(true);
                    interactionManager.update(i);
                }
            }
        }
        catch(Exception ex){
            Log.e(TAG,"processInteractions() SQL ERROR: "+ex.getMessage(),ex);
            result = null;
        }
        return result;
    }

    /**
     * Clears processing on each given interaction so getInteractions and processInteractions
     * return them again; null or empty input does nothing.
     */
    public void cancelProcessingInteractions(List<Interaction> interactions){
        try{
            Dao<Interaction, Integer> interactionManager = helper.getInteractionManager();
            if(interactions != null && !interactions.isEmpty()){
                for(Interaction i : interactions){
                    i.setProcessing(false);
                    interactionManager.update(i);
                }
            }
        }
        catch(Exception ex){
            Log.e(TAG,"cancelProcessingInteractions() SQL ERROR: "+ex.getMessage(),ex);
        }
    }

    /**
     * Deletes each interaction's location and then the interaction on one thread-bound connection
     * between a savepoint and its commit.
     */
    public boolean removeInteractionCollection(Collection<Interaction> interactions){
        boolean result = false;
        try{
            final Dao<Interaction, Integer> manager = helper.getInteractionManager();
            DatabaseConnection conn = manager.startThreadConnection();
            Savepoint savePoint = null;
            try {
                savePoint = conn.setSavePoint(null);

                for (Interaction interaction : interactions) {
                    helper.getInteractionLocationManager().delete(interaction.getInteractionLocation());
                    helper.getInteractionManager().delete(interaction);
                }
            } catch (Exception ex) {
                Log.e(TAG, "removeInteractionCollection() SQL ERROR: " + ex.getMessage(), ex);
            } finally {
                conn.commit(savePoint);
                manager.endThreadConnection(conn);
            }
            result = true;
        }
        catch(Exception ex){
            Log.e(TAG,"removeInteractionCollection() SQL ERROR: "+ex.getMessage(),ex);
        }
        return result;
    }

    /**
     * Maps each mySamy company with a non-null active voucher collection to its vouchers flagged
     * mySamy. Example: a company with three vouchers, one flagged, maps to a list of one; one with
     * vouchers but none flagged maps to an empty list. Null when the company query fails.
     */
    public HashMap<CompanyDetails, List<VoucherDetails>> getMySamyOffersMap(){
        HashMap<CompanyDetails, List<VoucherDetails>> resultMap = new HashMap<CompanyDetails, List<VoucherDetails>>();
        List<CompanyDetails> myCompanies = getAllCompaniesInMySamy();
        if(myCompanies == null){
            resultMap = null;
        }
        else{
            for(CompanyDetails c : myCompanies){
                List<VoucherDetails> result = new ArrayList<VoucherDetails>();
                Collection<VoucherDetails> activeVouchers = c.getActiveVouchers();
                if(activeVouchers != null){
                    for(VoucherDetails v : activeVouchers){
                        if(v.isMySamy()){
                            result.add(v);
                        }
                    }
                    resultMap.put(c,result);
                }
            }
        }
        return resultMap;
    }

    public VoucherDetails getVoucherDetailsById(Integer id){
        VoucherDetails vd = null;
        try {
            vd = helper.getVoucherDetailsManager().queryForId(id);
        }
        catch(Exception ex){
            Log.e(TAG,"getVoucherDetails() SQL ERROR: "+ex.getMessage(),ex);
        }
        return vd;
    }

    /**
     * Delegates to the helper and only logs an SQL error.
     */
    public void dropTablesForRegionOrLanguageChange(){
        try {
            helper.dropTablesForRegionChange();
        } catch (SQLException e) {
            Log.e(TAG, "dropTablesForRegionChange() ERROR: ", e);
        }
    }

    /**
     * Delegates to the helper and only logs an SQL error.
     */
    public void recreateEndUserDetailsTable(){
        try {
            helper.recreateEndUserDetailsTable();
        } catch (SQLException e) {
            Log.e(TAG, "recreateEndUserDetailsTable() ERROR: ", e);
        }
    }
    /**
     * Asks the helper to create its tables, passing null to createTables; an SQL error is only
     * logged.
     */
    public void createTablesForRegionOrLanguageChange(){
        try {
            helper.createTables(null);
        } catch (SQLException e) {
            Log.e(TAG, "dropTablesForRegionChange() ERROR: ", e);
        }
    }

    /**
     * Unlike the other methods, lets any exception from the helper's export reach the caller.
     */
    public String exportDatabase() throws Exception{
        return helper.exportDatabase();
    }
}
